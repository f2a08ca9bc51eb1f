// Stand-in for the host platform: runs an operation of an entity as the host does. It creates the
// plug-ins registered for the key, lets them prepare fields and add validators, runs the
// validators, drops the bills that got an error, then calls beginOperationTransaction, does its own
// work and calls endOperationTransaction. An exception there puts the store back as it was.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", operationKey);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (String className : type.getOperationPlugIns(operationKey)) {
            AbstractOperationServicePlugIn plugIn = newPlugIn(className);
            plugIn.initialize(type, operateMeta);
            plugIn.onPreparePropertys(prepareArgs);
            plugIn.onAddValidators(validatorArgs);
            plugIns.add(plugIn);
        }

        ExtendedDataEntity[] data = Arrays.stream(dataEntities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        ValidateContext context = new ValidateContext();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.initialize(entityNumber, operationKey, data, context);
            validator.validate();
        }
        ValidateResultCollection results = context.getValidateResults();
        OperationResult result = new OperationResult(results.errorSize() == 0, results.getMessages());
        DynamicObject[] passed = Arrays.stream(data).filter(each -> !results.isFailed(each))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (passed.length == 0) {
            return result;
        }

        Map<String, Map<Object, DynamicObject>> snapshot = DataStore.snapshot();
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, passed));
            }
            doOwnWork(operationKey, type, passed);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, passed));
            }
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            result.fail(e.getMessage());
        }
        return result;
    }

    private static AbstractOperationServicePlugIn newPlugIn(String className) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot create plug-in " + className + ": " + e);
        }
    }

    private static void doOwnWork(String operationKey, MainEntityType type, DynamicObject[] bills) {
        String statusField = type.getProperty("billstatus") != null ? "billstatus" : "status";
        switch (operationKey) {
            case "submit":
                Arrays.stream(bills).forEach(bill -> bill.set(statusField, "B"));
                break;
            case "audit":
                Arrays.stream(bills).forEach(bill -> bill.set(statusField, "C"));
                break;
            case "unaudit":
                Arrays.stream(bills).forEach(bill -> bill.set(statusField, "A"));
                break;
            case "delete":
                Object[] pks = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
                DeleteServiceHelper.delete(type.getName(), new QFilter[] { new QFilter("id", "in", pks) });
                return;
            case "save":
                break;
            default:
                return;
        }
        SaveServiceHelper.save(bills);
    }
}
