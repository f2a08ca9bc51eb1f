package kd.scmc.plat.opplugin.pricemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description: 取价策略保存、提交操作插件
 */
public class QuoteStrategySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Adds the entry checks that run when a quote strategy is saved or submitted.
        super.onAddValidators(e);
        e.addValidator(new QuoteStrategySaveValidator());
    }
}
