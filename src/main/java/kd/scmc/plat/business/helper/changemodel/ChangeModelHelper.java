package kd.scmc.plat.business.helper.changemodel;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 变更模型（plat_changemodel）助手
 */
public class ChangeModelHelper {

    private static final String CHANGEMODEL = "plat_changemodel";

    private static final String CHANGEMODEL_FIELDS = "id,number,name,enable,srcbill,xbill,isnotupdateversion,"
            + "areaconditionjson_tag,areaconditiondesc,plugin,entryentity.entrykey,entryentity.changetypefield,"
            + "entryentity.srcidfield,validentity.opkey,validentity.conditionjson_tag,validentity.message";

    /** Fields that bizvalid sets itself or that belong to the bill alone; they are never written back. */
    private static final Set<String> NOT_WRITEBACK = new HashSet<>(Arrays.asList("id", "billno", "billstatus",
            "changestatus", "version", "subversion", "changer", "changedate"));

    /**
     * The enabled change model whose source bill is this entity, or null.
     */
    public static DynamicObject getChangeModel4SrcBill(String entityNumber) {
        return getChangeModel("srcbill", entityNumber);
    }

    /**
     * The enabled change model whose change bill is this entity, or null.
     */
    public static DynamicObject getChangeModel4XBill(String entityNumber) {
        return getChangeModel("xbill", entityNumber);
    }

    private static DynamicObject getChangeModel(String billField, String entityNumber) {
        QFilter filter = new QFilter(billField, "=", entityNumber);
        filter.and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadSingle(CHANGEMODEL, CHANGEMODEL_FIELDS, new QFilter[] { filter });
    }

    /**
     * A filter builder of the condition JSON on the entity; null for a blank condition.
     */
    public static FilterBuilder convertStringToQFilter(String conditionJson, String entityNumber) {
        if (StringUtils.isBlank(conditionJson)) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        return new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityNumber), condition);
    }

    /**
     * One condition validation per validentity row of the change bill's model for this operation.
     */
    public static List<ConditionValidation> getValidConditionList(String xBillEntity, String opKey) {
        List<ConditionValidation> validations = new ArrayList<>();
        DynamicObject changeModel = getChangeModel4XBill(xBillEntity);
        if (changeModel == null) {
            return validations;
        }
        for (DynamicObject row : changeModel.getDynamicObjectCollection("validentity")) {
            if (StringUtils.equals(opKey, row.getString("opkey"))) {
                ConditionValidation validation = new ConditionValidation();
                validation.setCondition(row.getString("conditionjson_tag"));
                validation.setMessage(row.getString("message"));
                validations.add(validation);
            }
        }
        return validations;
    }

    /**
     * Calls the public method of that name of the model's extension class with the bill. Nothing is
     * called when the model names no class or the class has no such method.
     */
    public static void excutePluginMethod(DynamicObject changeModel, String methodName, DynamicObject bill) {
        String plugin = changeModel.getString("plugin");
        if (StringUtils.isBlank(plugin)) {
            return;
        }
        try {
            Class<?> pluginClass = Class.forName(plugin.trim());
            pluginClass.getMethod(methodName, DynamicObject.class)
                    .invoke(pluginClass.getDeclaredConstructor().newInstance(), bill);
        } catch (NoSuchMethodException e) {
            // 扩展插件未实现该方法
        } catch (InvocationTargetException e) {
            throw new KDBizException(e.getTargetException().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }

    /**
     * Change-bill entry key to its fields: "entity", "changetype" (change-type field) and "srcid"
     * (source-row id field).
     */
    public static Map<String, Map<String, String>> getXBillEntryAndOp(DynamicObject changeModel) {
        Map<String, Map<String, String>> result = new HashMap<>();
        for (DynamicObject row : changeModel.getDynamicObjectCollection("entryentity")) {
            Map<String, String> value = new HashMap<>();
            value.put("entity", row.getString("entrykey"));
            value.put("changetype", row.getString("changetypefield"));
            value.put("srcid", row.getString("srcidfield"));
            result.put(value.get("entity"), value);
        }
        return result;
    }

    /**
     * The header fields of the change bill that the source bill also has and that may be written back.
     */
    public static String[] getCanWritebackProperty(DynamicObjectType xBillType) {
        return getCanWritebackProperty(xBillType, xBillType.getName());
    }

    /**
     * The fields of this entry (or sub-entry) of the change bill that the same entry of the source
     * bill also has and that may be written back.
     */
    public static String[] getCanWritebackProperty(DynamicObjectType xBillType, String entryKey) {
        DynamicObject changeModel = getChangeModel4XBill(xBillType.getName());
        if (changeModel == null) {
            return new String[0];
        }
        String srcBillEntity = (String) changeModel.getDynamicObject("srcbill").getPkValue();
        EntityType xEntity = MetadataServiceHelper.getDataEntityType(xBillType.getName()).getAllEntities().get(entryKey);
        EntityType srcEntity = MetadataServiceHelper.getDataEntityType(srcBillEntity).getAllEntities()
                .get(entryKey.equals(xBillType.getName()) ? srcBillEntity : entryKey);
        if (xEntity == null || srcEntity == null) {
            return new String[0];
        }
        Set<String> srcFields = new HashSet<>();
        for (IDataEntityProperty property : srcEntity.getProperties()) {
            srcFields.add(property.getName());
        }
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : xEntity.getProperties()) {
            String name = property.getName();
            if (!(property instanceof ICollectionProperty) && srcFields.contains(name) && !NOT_WRITEBACK.contains(name)) {
                fields.add(name);
            }
        }
        return fields.toArray(new String[0]);
    }
}
