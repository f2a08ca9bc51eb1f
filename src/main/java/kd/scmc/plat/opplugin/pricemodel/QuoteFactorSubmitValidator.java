/*
 * Flags each bill whose entryentity rows repeat a non-empty quotefactorname, adding one error per
 * repeated occurrence. Names are collected per bill, so the same name on two different bills is
 * not a duplicate.
 */
package kd.scmc.plat.opplugin.pricemodel;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * @Description: 校验字段明细是否存在重复条目
 */
public class QuoteFactorSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {

        // One set serves all bills and is cleared after each bill, so duplicates are only detected
        // within a single bill's rows.
        Set<String> quotefactornames = new HashSet<>();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObjectCollection entryentity = (DynamicObjectCollection) dataEntity.get("entryentity");
            for (DynamicObject row : entryentity) {
                String quotefactorname = row.getString("quotefactorname");
                // Empty names are skipped and never recorded, so several blank rows do not count
                // as duplicates.
                if (StringUtils.isEmpty(quotefactorname)) {
                    continue;
                }
                // Example: names A, B, A, A give the bill two messages, one for each row after the
                // first A.
                if (quotefactornames.contains(quotefactorname)) {
                    // 添加校验不通过信息
                    this.addMessage(data, ResManager.loadKDString("字段明细存在重复条目，请检查。", "QuoteFactorBillUniOp_2", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
                }
                quotefactornames.add(quotefactorname);
            }
            quotefactornames.clear();
        }
    }
}
