/*
 * After change bills are deleted, resets the change status of each one's source bill and removes
 * the change logs of the deleted bills. endOperationTransaction collects the deleted bills'
 * primary keys and loads each source bill named by sourcebillid and sourcebillentity. It sets
 * UNCHANGE or CHANGED depending on whether a changer is recorded, and updates all source bills in
 * one call. It then deletes the plat_xbilllog rows whose xbillid is among the deleted keys.
 */
package kd.scmc.plat.opplugin.changemodel;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.plat.common.enums.BizChangeStatusEnum;

public class XBillDeleteOp extends AbstractOperationServicePlugIn
{
  /**
   * Requests the two source-link fields, which are read from the passed entities without reloading
   * them.
   */
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e)
  {
    super.onPreparePropertys(e);
    e.getFieldKeys().add("sourcebillid");
    e.getFieldKeys().add("sourcebillentity");
  }
  
  public void endOperationTransaction(EndOperationTransactionArgs e)
  {
    if ((e.getDataEntities() == null) || (e.getDataEntities().length == 0)) {
      return;
    }
    DynamicObject[] bills = e.getDataEntities();
    ArrayList<DynamicObject> srcBills = new ArrayList<>();
    ArrayList<Object> arBillPk = new ArrayList<>();
    for (int i = 0; i < bills.length; i++)
    {
      DynamicObject bill = bills[i];
      arBillPk.add(bill.getPkValue());
      
      Long sourceBillId = Long.valueOf(bill.getLong("sourcebillid"));
      String sourceBillEntity = bill.getString("sourcebillentity");
      if ((sourceBillId != null) && (sourceBillEntity != null))
      {
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillEntity);
        // A source with no changer recorded goes back to unchanged; one with a changer keeps the
        // changed status.
        if (null == srcBill.get("changer")) {
          srcBill.set("changestatus", BizChangeStatusEnum.UNCHANGE.getValue());
        } else {
          srcBill.set("changestatus", BizChangeStatusEnum.CHANGED.getValue());
        }
        srcBills.add(srcBill);
      }
    }
    if (srcBills.size() != 0) {
      SaveServiceHelper.update(srcBills.toArray(new DynamicObject[0]));
    }
    if (arBillPk.size() != 0)
    {
      // A single "in" filter removes the logs of all deleted change bills in one delete call.
      QFilter qFilter = new QFilter("xbillid", "in", arBillPk);
      DeleteServiceHelper.delete("plat_xbilllog", new QFilter[] { qFilter });
    }
  }
}
