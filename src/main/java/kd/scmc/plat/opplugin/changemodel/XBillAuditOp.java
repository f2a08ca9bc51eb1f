/*
 * Operation plugin for auditing downstream bills tied to a change model. It adds one condition
 * validator for each validation the helper returns for this bill type and operation key. Inside
 * the operation transaction it calls the change model's beforeXBillAudit hook on each bill at the
 * start and afterXBillAudit at the end.
 */
package kd.scmc.plat.opplugin.changemodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.scmc.plat.business.helper.changemodel.ChangeModelHelper;

/**
 * 下游单据审核op插件，同时支持对审核的校验
 */
public class XBillAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		if (this.billEntityType != null) {
			// The operation key from the operation metadata selects which condition validations
			// apply.
			String opkey = (String) this.operateMeta.get("key");
			List<ConditionValidation> vallist = ChangeModelHelper
					.getValidConditionList(billEntityType.getName(), opkey);
			if (vallist != null && vallist.size() > 0) {
				for (int i = 0; i < vallist.size(); i++) {
					ConditionValidator XBillCV = new ConditionValidator();
					// Each ConditionValidator holds the validate object created from one
					// validation.
					XBillCV.setValidation(vallist.get(i).createValidate());
					e.addValidator(XBillCV);
				}
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
			return;
		}
		DynamicObject[] bills = e.getDataEntities();
		// The first bill's entity type decides the model for the whole batch; with no model, no
		// hooks run.
		DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bills[0].getDataEntityType().getName());
		if (changeModel == null) {
			return;
		}
		for (int i = 0; i < bills.length; i++) {
			DynamicObject bill = bills[i];
			ChangeModelHelper.excutePluginMethod(changeModel, "beforeXBillAudit", bill);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
			return;
		}
		DynamicObject[] bills = e.getDataEntities();
		String billtype = bills[0].getDataEntityType().getName();
		DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(billtype);
		if (changeModel == null) {
			return;
		}
		for (int i = 0; i < bills.length; i++) {
			DynamicObject bill = bills[i];
			// Same lookup as the begin step, but here the model's afterXBillAudit hook runs for
			// each bill.
			ChangeModelHelper.excutePluginMethod(changeModel, "afterXBillAudit", bill);
		}
	}
	
}
