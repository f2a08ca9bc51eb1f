/*
 * Writes an approved change bill back onto the source bill it was copied from, and attaches
 * configured condition validators to the operation. When the "bizvalid" operation ends its
 * transaction, each change bill is reloaded and its change model is found by entity name. The
 * source bill named by sourcebillentity and sourcebillid is then loaded. Its version or subversion
 * is raised, change status, changer and date are stamped, and changed header fields are copied.
 * Entry rows and their nested rows are then cancelled, added or updated according to each row's
 * change-type field, whose name comes from getXBillEntryAndField, and each source bill is saved on
 * its own.
 */
package kd.scmc.plat.opplugin.changemodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.plat.business.helper.changemodel.ChangeModelHelper;
import kd.scmc.plat.common.enums.BizChangeStatusEnum;
import kd.scmc.plat.common.enums.BizChangeTypeEnum;
import kd.scmc.plat.common.util.CommonUtils;

public class XBillBizValidOp
  extends AbstractOperationServicePlugIn
{
  /**
   * Logger for the timing lines written during bizvalid and for version numbers that cannot be
   * parsed.
   */
  private static final Log LOGGER = LogFactory.getLog(XBillBizValidOp.class);
  
  /**
   * Asks the operation to load the two link fields that name the source bill, so the change bills
   * passed in carry them.
   */
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e)
  {
    super.onPreparePropertys(e);
    e.getFieldKeys().add("sourcebillentity");
    e.getFieldKeys().add("sourcebillid");
  }
  
  /**
   * Adds one ConditionValidator per condition configured for this entity and operation key; with
   * no entity type, or a null or empty list, no validator is added.
   */
  @Override
  public void onAddValidators(AddValidatorsEventArgs e)
  {
    super.onAddValidators(e);
    if (this.billEntityType != null)
    {
      // operateMeta is read as a map, and its "key" entry is the operation key used to select the
      // conditions.
      String opkey = (String)this.operateMeta.get("key");
      List<ConditionValidation> vallist = ChangeModelHelper.getValidConditionList(this.billEntityType.getName(), opkey);
      if ((vallist != null) && (vallist.size() > 0)) {
        for (int i = 0; i < vallist.size(); i++)
        {
          ConditionValidator XBillBizValidCV = new ConditionValidator();
          XBillBizValidCV.setValidation(vallist.get(i).createValidate());
          e.addValidator(XBillBizValidCV);
        }
      }
    }
  }
  
  /**
   * Runs after the operation transaction; only the "bizvalid" operation does any work here, and
   * there is one source-bill save per change bill that gets that far.
   */
  public void endOperationTransaction(EndOperationTransactionArgs e)
  {
    if (("bizvalid".equals(e.getOperationKey())) && (!CommonUtils.isNull(e.getDataEntities())))
    {
      // The start time is taken once for the whole batch, so the "finishUse" time logged for later
      // bills includes the time spent on earlier ones.
      long beginTime = System.currentTimeMillis();
      LOGGER.info("BizValidPerformance--BeginTime: " + new Date(beginTime));
      
      DynamicObject[] bills = e.getDataEntities();
      for (DynamicObject bill : bills)
      {
        // reload the change bill with all of its fields and entries
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
        
        // Bills whose entity has no change model are skipped, and their source bill is left
        // untouched.
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bill.getDataEntityType().getName());
        if (!CommonUtils.isNull(changeModel))
        {
          String sourcebillentity = bill.getString("sourcebillentity");
          Long sourcebillid = Long.valueOf(bill.getLong("sourcebillid"));
          if ((sourcebillid == null) || (sourcebillentity == null)) {
            continue;
          }
          // The source bill is loaded by id and entity name; if none is found, this change bill is
          // skipped.
          DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourcebillid, sourcebillentity);
          if (CommonUtils.isNull(srcBill))
          {
            continue;
          }
          // Without isnotupdateversion the main version is raised and subversion restarts at "1";
          // with it set, only subversion is raised.
          if (!changeModel.getBoolean("isnotupdateversion"))
          {
            String version = srcBill.getString("version");
            // Empty, "0", or values starting "0." or "1." are all treated as "1", so they become
            // "2", while "3" becomes "4". A value such as "2.5" fails to parse, is logged, and the
            // version is set to "1".
            if ((version == null) || (version.length() == 0) || 
              (version.equals("0")) || 
              (version.startsWith("0.")) || 
              (version.startsWith("1."))) {
              version = "1";
            }
            int newVersion = 1;
            try
            {
              newVersion = Integer.parseInt(version) + 1;
            }
            catch (NumberFormatException ee)
            {
              LOGGER.warn(ee);
            }
            srcBill.set("version", String.valueOf(newVersion));
            srcBill.set("subversion", "1");
          }
          else
          {
            String subversion = srcBill.getString("subversion");
            // Subversion is normalised the same way: "" or "1.2" becomes "2", "5" becomes "6", and
            // a value that cannot be parsed leaves it at "1".
            if ((subversion == null) || (subversion.length() == 0) || 
              (subversion.equals("0")) || 
              (subversion.startsWith("0.")) || 
              (subversion.startsWith("1."))) {
              subversion = "1";
            }
            int newSubVersion = 1;
            try
            {
              newSubVersion = Integer.parseInt(subversion) + 1;
            }
            catch (NumberFormatException ee)
            {
              LOGGER.warn(ee);
            }
            srcBill.set("subversion", String.valueOf(newSubVersion));
          }
          // Marks the source as changed and stamps the current user, loaded as a bos_user object,
          // along with the current time.
          srcBill.set("changestatus", BizChangeStatusEnum.CHANGED
            .getValue());
          srcBill.set(
            "changer", 
            BusinessDataServiceHelper.loadSingle(Long.valueOf(UserServiceHelper.getCurrentUserId()), 
            "bos_user"));
          srcBill.set("changedate", new Date(System.currentTimeMillis()));
          
          // write the changed header fields back to the source bill
          String[] enablePropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType());
          // Only properties the helper reports as writable are copied, and only when
          // CommonUtils.isRealChanged sees a difference; an exception on one property is ignored
          // and the next property is tried.
          for (String enableProperty : enablePropertys)
          {
            try
            {
              Object oldObject = srcBill.get(enableProperty);
              Object newObject = bill.get(enableProperty);
              if (CommonUtils.isRealChanged(oldObject, newObject)) {
                srcBill.set(enableProperty, bill.get(enableProperty));
              }
            }
            catch (Exception e1) {}
          }
          long finishBillHeadValueTime = System.currentTimeMillis();
          LOGGER.info("BizValidPerformance--finishBillHeadValueTime: " + new Date(finishBillHeadValueTime));
          LOGGER.info("BizValidPerformance--finishBillHeadValueUse: " + (finishBillHeadValueTime - beginTime) + "ms");
          // Collects every collection-typed child entity of the change bill, nested ones included,
          // in depth-first order.
          List<EntityType> xBillentryEntitys = getChildEntities(bill.getDataEntityType());
          // Caches the writable property arrays per entry key for this bill only; null results are
          // not stored, so such keys are looked up again on each use.
          Map<String, String[]> enableWBEntryPropertysMap = new HashMap<>(16);
          for (EntityType xBillentryEntity : xBillentryEntitys)
          {
            String xBillEntryEntityKey = xBillentryEntity.getName();
            // Field map for this entry key: its "changetype" and "srcid" values name the row
            // fields holding the change type and the id of the matching source row.
            Map<String, String> fieldmap = getXBillEntryAndField(changeModel).get(xBillEntryEntityKey);
            
            String[] enableEntryPropertys = null;
            if (checkToSonar(enableWBEntryPropertysMap, xBillEntryEntityKey))
            {
              enableEntryPropertys = enableWBEntryPropertysMap.get(xBillEntryEntityKey);
            }
            else
            {
              enableEntryPropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType(), xBillEntryEntityKey);
              if (enableEntryPropertys != null) {
                enableWBEntryPropertysMap.put(xBillEntryEntityKey, enableEntryPropertys);
              }
            }
            // Only entities whose class is exactly EntryType are handled at this level, so
            // subclass instances are skipped here; collections nested in a row are handled inside
            // the row loops below.
            if (xBillentryEntity.getClass() == EntryType.class)
            {
              DynamicObjectCollection xBillEntrys = bill.getDynamicObjectCollection(xBillEntryEntityKey);
              // Rows are processed only when the entry has rows, writable properties and a field
              // map.
              if ((!CommonUtils.isNull(xBillEntrys)) && (!CommonUtils.isNull(enableEntryPropertys)) && (!CommonUtils.isNull(fieldmap)))
              {
                DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(xBillentryEntity.getName());
                for (DynamicObject xBillEntry : xBillEntrys)
                {
                  // An UPDATE row finds the source row whose id equals its srcid field, copies
                  // every writable entry property onto it, and then processes that row's nested
                  // collections.
                  if (BizChangeTypeEnum.UPDATE.getValue().equals(xBillEntry.get(fieldmap.get("changetype"))))
                  {
                    for (DynamicObject srcBillEntry : srcBillEntrys)
                    {
                      if (srcBillEntry.getLong("id") == xBillEntry.getLong(fieldmap.get("srcid")))
                      {
                        for (String entryProperty : enableEntryPropertys)
                        {
                          srcBillEntry.set(entryProperty, xBillEntry.get(entryProperty));
                        }
                        // apply the changes of the sub entries of this entry
                        for (IDataEntityProperty entityProperty : xBillEntry.getDataEntityType().getProperties())
                        {
                          String entityProName = entityProperty.getName();
                          // Each collection property of the row is handled with its own field map
                          // and writable property list, looked up and cached the same way as for
                          // the top-level entry.
                          if ((xBillEntry.get(entityProName) instanceof DynamicObjectCollection))
                          {
                            String[] subEnableEntryPropertys = null;
                            if (checkToSonar(enableWBEntryPropertysMap, entityProName))
                            {
                              subEnableEntryPropertys = enableWBEntryPropertysMap.get(entityProName);
                            }
                            else
                            {
                              subEnableEntryPropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType(), entityProName);
                              if (subEnableEntryPropertys != null) {
                                enableWBEntryPropertysMap.put(entityProName, subEnableEntryPropertys);
                              }
                            }
                            Map<String, String> subfieldmap = getXBillEntryAndField(changeModel).get(entityProName);
                            // Nested rows are touched only when the nested entry has both writable
                            // properties and a non-empty field map.
                            if ((subEnableEntryPropertys != null) && (subEnableEntryPropertys.length != 0) && (subfieldmap != null) && (subfieldmap.size() != 0))
                            {
                              DynamicObjectCollection subXBillEntrys = (DynamicObjectCollection)xBillEntry.get(entityProName);
                              DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(entityProName);
                              for (DynamicObject subXBillEntry : subXBillEntrys) {
                                // CANCEL removes the first source sub-row whose id matches srcid;
                                // the break ends the iteration right after the removal.
                                if (BizChangeTypeEnum.CANCEL.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype"))))
                                {
                                  for (DynamicObject subSrcBillEntry : subSrcBillEntrys) {
                                    if (subSrcBillEntry.getLong("id") == subXBillEntry.getLong(subfieldmap.get("srcid")))
                                    {
                                      subSrcBillEntrys.remove(subSrcBillEntry);
                                      break;
                                    }
                                  }
                                }
                                else if (BizChangeTypeEnum.ADDNEW.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype"))))
                                {
                                  // ADDNEW appends a source sub-row and copies every property
                                  // except id, skipping collections and link-entry values; the
                                  // change-type field is written as UPDATE instead of being
                                  // copied.
                                  DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                                  for (IDataEntityProperty subEntityProperty : subSrcBillEntry.getDataEntityType().getProperties())
                                  {
                                    String subEntityProName = subEntityProperty.getName();
                                    if ((!(subXBillEntry.get(subEntityProName) instanceof DynamicObjectCollection)) && (!(subXBillEntry.get(subEntityProName) instanceof LinkEntryProp)))
                                    {
                                      try
                                      {
                                        if (!"id".equals(subEntityProName))
                                        {
                                          if (subEntityProName.equals(subfieldmap.get("changetype"))) {
                                            subSrcBillEntry.set(subEntityProName, BizChangeTypeEnum.UPDATE.getValue());
                                          } else {
                                            subSrcBillEntry.set(subEntityProName, subXBillEntry.get(subEntityProName));
                                          }
                                        }
                                      }
                                      catch (Exception e1) {}
                                    }
                                  }
                                }
                                else if (BizChangeTypeEnum.UPDATE.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype"))))
                                {
                                  // UPDATE copies writable properties onto every source sub-row
                                  // whose id matches, since there is no break here.
                                  for (DynamicObject subSrcBillEntry : subSrcBillEntrys) {
                                    if (subSrcBillEntry.getLong("id") == subXBillEntry.getLong(subfieldmap.get("srcid")))
                                    {
                                      for (String subEnableEntryProperty : subEnableEntryPropertys)
                                      {
                                        subSrcBillEntry.set(subEnableEntryProperty, subXBillEntry.get(subEnableEntryProperty));
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                        // Leaves the source-row search once the first matching row has been
                        // updated.
                        break;
                      }
                    }
                  }
                  else if (BizChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get(fieldmap.get("changetype"))))
                  {
                    // CANCEL removes the first source row whose id matches srcid; the removal and
                    // break sit in a try, so if the removal throws, the exception is ignored and
                    // the search continues.
                    for (DynamicObject srcBillEntry : srcBillEntrys)
                    {
                      if (srcBillEntry.getLong("id") == xBillEntry.getLong(fieldmap.get("srcid")))
                      {
                        try
                        {
                          srcBillEntrys.remove(srcBillEntry);
                          break;
                        }
                        catch (Exception e1) {}
                      }
                    }
                  }
                  else if (BizChangeTypeEnum.ADDNEW.getValue().equals(xBillEntry.get(fieldmap.get("changetype"))))
                  {
                    // ADDNEW appends a source row and copies every non-collection, non-link
                    // property, id included, with the change-type field written as UPDATE; a
                    // property whose copy throws is skipped.
                    DynamicObject srcBillEntry = srcBillEntrys.addNew();
                    for (IDataEntityProperty entityProperty : srcBillEntry.getDataEntityType().getProperties()) {
                      try
                      {
                        String newEntityProName = entityProperty.getName();
                        if ((!(xBillEntry.get(newEntityProName) instanceof DynamicObjectCollection)) && (!(xBillEntry.get(newEntityProName) instanceof LinkEntryProp))) {
                          if (newEntityProName.equals(fieldmap.get("changetype"))) {
                            srcBillEntry.set(newEntityProName, BizChangeTypeEnum.UPDATE.getValue());
                          } else {
                            srcBillEntry.set(newEntityProName, xBillEntry.get(newEntityProName));
                          }
                        }
                        // copy all sub entries of the new entry
                        if ((xBillEntry.get(newEntityProName) instanceof DynamicObjectCollection))
                        {
                          // Every nested row of the new row is copied whatever its own change
                          // type, and the nested change-type field, when one is configured, is
                          // written as UPDATE.
                          Map<String, String> newSubFieldmap = getXBillEntryAndField(changeModel).get(newEntityProName);
                          String subEntityChangeTypePro = newSubFieldmap.get("changetype");
                          DynamicObjectCollection subXBillEntrys = (DynamicObjectCollection)xBillEntry.get(newEntityProName);
                          DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(newEntityProName);
                          for (DynamicObject subXBillEntry : subXBillEntrys)
                          {
                            DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                            for (IDataEntityProperty subEntityProperty : subSrcBillEntry.getDataEntityType().getProperties())
                            {
                              String newSubEntityProName = subEntityProperty.getName();
                              if ((!(subXBillEntry.get(newSubEntityProName) instanceof DynamicObjectCollection)) && (!(subXBillEntry.get(newSubEntityProName) instanceof LinkEntryProp)))
                              {
                                if ((StringUtils.isNotEmpty(subEntityChangeTypePro)) && (subEntityChangeTypePro.equals(newSubEntityProName))) {
                                  subSrcBillEntry.set(newSubEntityProName, BizChangeTypeEnum.UPDATE.getValue());
                                } else {
                                  subSrcBillEntry.set(newSubEntityProName, subXBillEntry.get(newSubEntityProName));
                                }
                              }
                            }
                          }
                        }
                      }
                      catch (Exception e1) {}
                    }
                  }
                }
              }
            }
          }
          // Entry timing is measured from the end of header copying for this bill.
          long finishBillEntryValueTime = System.currentTimeMillis();
          LOGGER.info("BizValidPerformance--finishBillEntryValueTime: " + new Date(finishBillEntryValueTime));
          LOGGER.info("BizValidPerformance--finishBillEntryValueUse: " + (finishBillEntryValueTime - finishBillHeadValueTime) + "ms");
          // Saves the source bill alone, after all header and row changes from this change bill
          // have been applied.
          SaveServiceHelper.save(new DynamicObject[] { srcBill });
          long finishTime = System.currentTimeMillis();
          LOGGER.info("BizValidPerformance--finishTime: " + new Date(finishTime));
          LOGGER.info("BizValidPerformance--finishUse: " + (finishTime - beginTime) + "ms");
        }
      }
    }
  }
  
  /**
   * Returns the helper's mapping from entry key to field names, or, when that is empty, a single
   * default for "billentry" whose change type and source id live in billentrychangetype and
   * billentrysrcid; the mapping is rebuilt at each call.
   */
  protected Map<String, Map<String, String>> getXBillEntryAndField(DynamicObject changeModel)
  {
    Map<String, Map<String, String>> result = ChangeModelHelper.getXBillEntryAndOp(changeModel);
    if (result.size() != 0) {
      return result;
    }
    Map<String, String> value = new HashMap<>();
    value.put("entity", "billentry");
    value.put("changetype", "billentrychangetype");
    value.put("srcid", "billentrysrcid");
    // The default is keyed by its own "entity" value, so a lookup with "billentry" finds it.
    result.put(value.get("entity"), value);
    return result;
  }
  
  /**
   * True when the cache already holds writable properties for the key; a key whose lookup returned
   * null is never present.
   */
  public static boolean checkToSonar(Map<String, String[]> enableWBEntryPropertysMap, String xBillEntryEntityKey)
  {
    return enableWBEntryPropertysMap.containsKey(xBillEntryEntityKey);
  }
  
  /**
   * Recurses through properties: each collection whose item type is an EntityType is added,
   * followed at once by its own nested entities, so a parent always comes before its children.
   */
  public static List<EntityType> getChildEntities(IDataEntityType entityType)
  {
    List<EntityType> childEntities = new ArrayList<>();
    for (IDataEntityProperty property : entityType.getProperties()) {
      if ((property instanceof ICollectionProperty))
      {
        ICollectionProperty collProp = (ICollectionProperty)property;
        if ((collProp.getItemType() instanceof EntityType))
        {
          EntityType childEntity = (EntityType)collProp.getItemType();
          childEntities.add(childEntity);
          childEntities.addAll(getChildEntities(childEntity));
        }
      }
    }
    return childEntities;
  }
}
