// Stand-in for the host platform: the messages that the validators of one operation added.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public class ValidateResultCollection {
    private final List<String> messages = new ArrayList<>();
    private final Set<ExtendedDataEntity> failed = new HashSet<>();
    private int errorSize;

    public void add(ExtendedDataEntity data, String message, ErrorLevel level) {
        messages.add(message);
        if (level == ErrorLevel.Error) {
            errorSize++;
            failed.add(data);
        }
    }

    public int errorSize() {
        return errorSize;
    }

    public boolean isFailed(ExtendedDataEntity data) {
        return failed.contains(data);
    }

    public List<String> getMessages() {
        return messages;
    }
}
