/*
 * Server-side plugin for the change-bill submit operation. It loads the same extra fields as the
 * save plugin. It also registers one ConditionValidator for each condition validation that
 * ChangeModelHelper returns for this entity and operation key. Within the transaction, it runs the
 * "beforeXBillSubmit" hook for each bill before the submit. After the submit, it flags the source
 * bill as changing, replaces the plat_xbilllog row for each source/change bill pair, and runs
 * "afterXBillSubmit". The change model is found from the first bill's entity name; when none is
 * found, both events do nothing.
 */
package kd.scmc.plat.opplugin.changemodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.plat.business.helper.changemodel.ChangeModelHelper;
import kd.scmc.plat.business.helper.changemodel.XBillLoglHelper;
import kd.scmc.plat.common.enums.BizChangeStatusEnum;

/**
 * 变更单据--提交--操作 服务端插件
 */
public class XBillSubmitOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The added keys make these fields readable in endOperationTransaction.
		e.getFieldKeys().add("sourcebillid");
		e.getFieldKeys().add("changebillno");
		e.getFieldKeys().add("changebizdate");
		e.getFieldKeys().add("changereason");
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// billEntityType and operateMeta come from the plugin base class; with no entity type,
		// only the base validators apply.
		if (billEntityType != null) {
			// The operation's own key from its metadata selects which condition validations apply.
			String opkey = (String) operateMeta.get("key");
	        List<ConditionValidation> vallist = ChangeModelHelper.getValidConditionList(billEntityType.getName(), opkey);
			// A null or empty list adds no validators; otherwise each ConditionValidation becomes
			// its own ConditionValidator, so three conditions give three validators.
			if (vallist != null && vallist.size() > 0) {
				for (int i = 0; i < vallist.size(); i++) {
					ConditionValidator XBillCV = new ConditionValidator();
					XBillCV.setValidation(vallist.get(i).createValidate());
					e.addValidator(XBillCV);
				}

			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // A null or empty batch skips the hooks.
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) { return; }
        DynamicObject[] bills = e.getDataEntities();
        // The model found for bills[0] is used for the whole batch.
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bills[0].getDataEntityType().getName());
        if(changeModel == null) { return; }
        
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            //插件二次开发
            ChangeModelHelper.excutePluginMethod(changeModel,"beforeXBillSubmit",bill);
       }
     }

     @Override
     public void endOperationTransaction(EndOperationTransactionArgs e) {
         if (e.getDataEntities() == null || e.getDataEntities().length == 0) { return; }
         DynamicObject[] bills = e.getDataEntities();
         DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bills[0].getDataEntityType().getName());
         if(changeModel == null) { return; }
    	
     	for (int i = 0; i < bills.length; i++) {
    		DynamicObject bill = bills[i];
    		// The log entity type is fetched on every pass but is always the same.
    		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("plat_xbilllog");
    		// The source bill is loaded by sourcebillid, using as entity name the primary key of
    		// the model's "srcbill" reference.
    		DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(bill.get("sourcebillid"),(String) changeModel.getDynamicObject("srcbill").getPkValue());
			
    		// 原始单据加变更标记
    		if (!BizChangeStatusEnum.CHANGING.getValue().equals(srcBill.get("changestatus"))) {
    			// Only a source bill not yet CHANGING is flagged and updated.
    			srcBill.set("changestatus", BizChangeStatusEnum.CHANGING.getValue());
    			SaveServiceHelper.update(new DynamicObject[] { srcBill });
    		} else if (bill.getPkValue() != null) {// 更新时，变更编号不能与其他变更单重复
    			// Reached only when the source bill is already CHANGING and this change bill has a
    			// key. Another bill of the same entity with the same changebillno and a different
    			// id makes it throw, aborting the submit.
    			QFilter qFilter = new QFilter("changebillno", "=", bill.get("changebillno"));
    			DynamicObject temp = BusinessDataServiceHelper.loadSingle(bill.getDataEntityType().getName(),"id", new QFilter[] { qFilter, new QFilter("id", "!=", bill.getPkValue()) });
    			if (temp != null && !temp.getPkValue().equals(bill.getPkValue())) {
    				throw new KDBizException(ResManager.loadKDString("不能选择正在变更的数据进行变更操作。", "XBillSubmitOp_0", "scmc-plat-opplugin", new Object[0]));
    			}
    		}
    		
			// The change bill is reloaded under the entity name held by the model's "xbill"
			// reference, to serve as the second side of the comparison.
			DynamicObject xBill = BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(), (String) changeModel.getDynamicObject("xbill").getPkValue());
			//删除日志
			QFilter qFilter1 = new QFilter("srcbillid", "=", srcBill.getPkValue());
			QFilter qFilter2 = new QFilter("xbillid", "=", bill.getPkValue());
			// Removing the old row for this source/change pair keeps one log row per pair across
			// repeated submits.
			DeleteServiceHelper.delete("plat_xbilllog", new QFilter[] { qFilter1, qFilter2 });

    		//生成日志
			DynamicObject xBillLog = new DynamicObject(dataEntityType);
			xBillLog.set("srcbillid", srcBill.getPkValue());
			xBillLog.set("srcbillentity", srcBill.getDataEntityType().getName());
			xBillLog.set("srcbillno", srcBill.getString("billno"));

			// The source version is captured as of this submit.
			xBillLog.set("srcbillversion", srcBill.getString("version"));//原始单据版本号
			xBillLog.set("xbillid", bill.getPkValue());
			xBillLog.set("xbillentity", xBill.getDataEntityType().getName());
			xBillLog.set("xbillno", bill.getString("changebillno"));

			// The creator is stored as the current user's bos_user object.
			xBillLog.set("creator", BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user"));
			xBillLog.set("biztime", bill.getDate("changebizdate"));
			xBillLog.set("xreason", bill.getString("changereason"));

			//提交时生成原始单据和变更单据的日志文本---->生成日志的JSONTAG
			Map<String,String> map = XBillLoglHelper.compareSrcBillNXBill(srcBill, xBill,ChangeModelHelper.getXBillEntryAndOp(changeModel));
			// Only the "mdText" entry of the comparison result is kept, in xmdjson_tag.
			String xmdlog = map.get("mdText");
			xBillLog.set("xmdjson_tag", xmdlog);
			// The log row is saved before the "afterXBillSubmit" hook runs for this bill.
			SaveServiceHelper.save(new DynamicObject[] { xBillLog });
								
			// 提交后操作，插件二次开发
            ChangeModelHelper.excutePluginMethod(changeModel,"afterXBillSubmit",bill);    		
    	}
     }

}
