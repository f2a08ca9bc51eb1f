/*
 * Validates the business-change operation bill by bill. It looks up the change model enabled for
 * the source bill type, then rejects each bill that is not audited, is already in change, or falls
 * outside the model's scope filter. The checks run in that order, and a failed status check skips
 * the later checks for that bill.
 */
package kd.scmc.plat.opplugin.changemodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.business.helper.changemodel.ChangeModelHelper;
import kd.scmc.plat.common.enums.BizChangeStatusEnum;
import kd.scmc.plat.common.enums.StatusEnum;

/**
 * 业务变更-服务端校验器
 */
public class SrcBillBizChangeOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Only the bizchange operation key is checked; any other key passes with no messages.
        switch (getOperateKey()) {
            case "bizchange":
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }
            	DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(this.getEntityKey());
            	if (changeModel == null) {
            		// With no model, one error is attached to the first bill only and validation
            		// stops for the whole batch.
            		addMessage(dataEntities[0], ResManager.loadKDString("当前单据没有启用的变更模型，请联系开发服务人员维护变更模型数据。", "SrcBillBizChangeOpValidator_2",
            				"scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
            		return;
            	}
            	// Built once from the model's scope-condition JSON and reused for every bill; a
            	// null result skips the scope check.
            	FilterBuilder filterBuilder = ChangeModelHelper.convertStringToQFilter(changeModel.getString("areaconditionjson_tag"), getEntityKey());
                for (ExtendedDataEntity data : dataEntities) {
                	DynamicObject bill = data.getDataEntity();
                    // 检查点1：当前单据的单据状态=已审核
                    Long pk = (Long) bill.getPkValue();
                    // Bill status and change status are read again from the database by primary
                    // key rather than taken from the submitted entity.
                    DynamicObject rBill = BusinessDataServiceHelper.loadSingle(pk, getEntityKey(), "billstatus,changestatus");
                    if (!StatusEnum.AUDIT.getValue().equals(rBill.getString("billstatus"))) {
                        addMessage(data,
                                ResManager.loadKDString("请选择已审核数据进行变更操作。", "SrcBillBizChangeOpValidator_0", "scmc-plat-opplugin", new Object[0]),
                                ErrorLevel.Error);
                        continue;
                    }
                    // 检查点2：当前单据的变更状态不能是变更中
                    if (bill.getString("changestatus") != null) {
	                    // The stored change status is compared only when the entity itself carries
	                    // a non-null change status.
	                    if (BizChangeStatusEnum.CHANGING.getValue().equals(rBill.getString("changestatus"))) {
	                        addMessage(data, ResManager.loadKDString("不能选择正在变更的数据进行变更操作。", "SrcBillBizChangeOpValidator_1",
	                                "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
	                        continue;
	                    }
                    }
					// 检查点3：当前单据是否满足变更作用范围
					if (filterBuilder != null) {
						// Pairing the scope filter with an id match asks whether this particular
						// bill lies inside the scope.
						QFilter[] qFilter = new QFilter[] { filterBuilder.getQFilter(), new QFilter("id", "=", pk) };
						if (!QueryServiceHelper.exists(bill.getDataEntityType().getName(), qFilter)) {
							// The error text is the model's own scope description.
							addMessage(data, changeModel.getString("areaconditiondesc"), ErrorLevel.Error);
						}
					} 
                }
                break;
            default:
                break;
        }
    }

}
