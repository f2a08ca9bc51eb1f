// Stand-in for the host platform: whether a basedata record is referenced, and by which entity.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final RefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(RefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() {
        return refenceKey != null;
    }

    public RefenceKey getRefenceKey() {
        return refenceKey;
    }

    public static class RefenceKey {
        private final String refEntityKey;

        public RefenceKey(String refEntityKey) {
            this.refEntityKey = refEntityKey;
        }

        public String getRefEntityKey() {
            return refEntityKey;
        }
    }
}
