// Stand-in for the host platform: the outcome of an operation and its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private final List<String> messages;

    public OperationResult(boolean success, List<String> messages) {
        this.success = success;
        this.messages = new ArrayList<>(messages);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void fail(String message) {
        success = false;
        messages.add(message);
    }
}
