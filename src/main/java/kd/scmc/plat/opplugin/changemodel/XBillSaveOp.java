/*
 * Server-side plugin for the change-bill save operation. It asks the framework to load the
 * source-bill id, change number, business date and reason fields. Within the transaction, it runs
 * the change model's "beforeXBillSave" hook for each bill before the save. After the save, it
 * flags the source bill as changing, replaces the plat_xbilllog row for each source/change bill
 * pair with a new one that carries a comparison text, and then runs "afterXBillSave". Both
 * transaction events look up the change model once, from the first bill's entity name, and do
 * nothing when no model is found.
 */
package kd.scmc.plat.opplugin.changemodel;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.plat.business.helper.changemodel.ChangeModelHelper;
import kd.scmc.plat.business.helper.changemodel.XBillLoglHelper;
import kd.scmc.plat.common.enums.BizChangeStatusEnum;

/**
 * 变更单据--保存--操作 服务端插件
 */
public class XBillSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys are added so that endOperationTransaction can read sourcebillid,
		// changebillno, changebizdate and changereason on every bill.
		e.getFieldKeys().add("sourcebillid");
		e.getFieldKeys().add("changebillno");
		e.getFieldKeys().add("changebizdate");
		e.getFieldKeys().add("changereason");
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Only delegates to the base class; this plugin registers no validator of its own.
		super.onAddValidators(e);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // A null or empty batch skips the hooks.
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) { return; }
        DynamicObject[] bills = e.getDataEntities();
        // The model found for bills[0] is used for every bill in the array.
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bills[0].getDataEntityType().getName());
        if(changeModel == null) { return; }
        
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            //插件二次开发
            ChangeModelHelper.excutePluginMethod(changeModel,"beforeXBillSave",bill);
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
    		// The log entity type is the same on every pass; it is only needed to build the new
    		// log object below.
    		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("plat_xbilllog");
    		// The source bill is loaded by the change bill's sourcebillid, using as entity name
    		// the primary key of the model's "srcbill" reference.
    		DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(bill.get("sourcebillid"),(String) changeModel.getDynamicObject("srcbill").getPkValue());
			
    		// 原始单据加变更标记
    		if (!BizChangeStatusEnum.CHANGING.getValue().equals(srcBill.get("changestatus"))) {
    			// When the source bill is not yet CHANGING, it is flagged and updated at once.
    			srcBill.set("changestatus", BizChangeStatusEnum.CHANGING.getValue());
    			SaveServiceHelper.update(new DynamicObject[] { srcBill });
    		} else if (bill.getPkValue() != null) {// 更新时，变更编号不能与其他变更单重复
    			// Reached only when the source bill is already CHANGING and this change bill has a
    			// primary key. It looks for another bill of the same entity with the same
    			// changebillno and a different id, and throws if one exists, which aborts the
    			// operation.
    			QFilter qFilter = new QFilter("changebillno", "=", bill.get("changebillno"));
    			DynamicObject temp = BusinessDataServiceHelper.loadSingle(bill.getDataEntityType().getName(),"id", new QFilter[] { qFilter, new QFilter("id", "!=", bill.getPkValue()) });
    			if (temp != null && !temp.getPkValue().equals(bill.getPkValue())) {
    				throw new KDBizException(ResManager.loadKDString("不能选择正在变更的数据进行变更操作。", "XBillSaveOp_0", "scmc-plat-opplugin", new Object[0]));
    			}
    		}
    		
			// The change bill is reloaded by its own key under the entity name held by the model's
			// "xbill" reference; it serves as the second side of the comparison.
			DynamicObject xBill = BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(), (String) changeModel.getDynamicObject("xbill").getPkValue());
			//删除日志
			QFilter qFilter1 = new QFilter("srcbillid", "=", srcBill.getPkValue());
			QFilter qFilter2 = new QFilter("xbillid", "=", bill.getPkValue());
			// Deleting by source id plus change-bill id means saving the same change bill twice
			// still leaves one log row for that pair.
			DeleteServiceHelper.delete("plat_xbilllog", new QFilter[] { qFilter1, qFilter2 });

    		//生成日志
			DynamicObject xBillLog = new DynamicObject(dataEntityType);
			xBillLog.set("srcbillid", srcBill.getPkValue());
			xBillLog.set("srcbillentity", srcBill.getDataEntityType().getName());
			xBillLog.set("srcbillno", srcBill.getString("billno"));

			// The log records the source bill's version at the time of this save.
			xBillLog.set("srcbillversion", srcBill.getString("version"));//原始单据版本号
			xBillLog.set("xbillid", bill.getPkValue());
			xBillLog.set("xbillentity", xBill.getDataEntityType().getName());
			xBillLog.set("xbillno", bill.getString("changebillno"));

			// The creator is the current user's bos_user object, not just its id.
			xBillLog.set("creator", BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user"));
			xBillLog.set("biztime", bill.getDate("changebizdate"));
			xBillLog.set("xreason", bill.getString("changereason"));

			//生成原始单据和变更单据的对比日志文本
			Map<String,String> map = XBillLoglHelper.compareSrcBillNXBill(srcBill, xBill,ChangeModelHelper.getXBillEntryAndOp(changeModel));
			// Only the "mdText" entry of the comparison map is stored; the other entries are
			// ignored.
			String xmdlog = map.get("mdText");
			xBillLog.set("xmdjson_tag", xmdlog);
			// Each bill gets one log row, saved before its "afterXBillSave" hook runs.
			SaveServiceHelper.save(new DynamicObject[] { xBillLog });
								
            //插件二次开发
            ChangeModelHelper.excutePluginMethod(changeModel,"afterXBillSave",bill);    		
    	}
     }
}
