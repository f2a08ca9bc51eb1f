/*
 * Server-side plugin for the business-change operation: it attaches SrcBillBizChangeOpValidator
 * and adds the two status fields to the loaded properties before validation runs.
 */
package kd.scmc.plat.opplugin.changemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 业务变更-服务端OP
 */
public class SrcBillBizChangeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SrcBillBizChangeOpValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator reads changestatus from the operation's own entity, so the field must be
        // among the loaded properties.
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("changestatus");
    }
}
