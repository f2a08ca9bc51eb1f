// Stand-in for the host platform: an operation plug-in, with the events the runner calls.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta;

    public void initialize(MainEntityType billEntityType, Map<String, Object> operateMeta) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
