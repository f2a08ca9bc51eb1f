/*
 * Checks whether each quote scheme being un-audited is referenced by other data, using the
 * platform's base-data reference check, and reports the display name of the referencing entity
 * named in the result. If validation has already produced errors, the reference is reported as an
 * error. Otherwise it becomes a warning that asks the user whether to continue.
 */
package kd.scmc.plat.opplugin.pricemodel;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description: 取价方案反审核校验器
 */
public class QuoteSchemeUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        //如果此时校验器已出现错误信息，则引用提示按错误处理，否则按警告处理
        if (this.getValidateContext() != null && this.getValidateContext().getValidateResults() != null && this.getValidateContext().getValidateResults().errorSize() > 0) {
            for (ExtendedDataEntity data : this.dataEntities) {
                check(data, false);
            }
        } else {
            for (ExtendedDataEntity data : this.dataEntities) {
                check(data, true);
            }
        }
    }

    private void check(ExtendedDataEntity data, boolean isWarning) {
        DynamicObject bill = data.getDataEntity();
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // The cast requires the bill's entity type to be a base-data type; the key checked is the
        // scheme's own primary key.
        BaseDataCheckRefrenceResult refrenceResult = checker.checkRef((BasedataEntityType) bill.getDataEntityType(), bill.getPkValue());
        if (refrenceResult.isRefence()) {
            // Only one referencing entity is reported: the one in the result's reference key,
            // named by the display name from its metadata.
            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
            String billName = refMainType.getDisplayName().toString();
            //警告时提示是否继续，否则直接报错
            if (isWarning) {
                this.addWarningMessage(data, String.format(ResManager.loadKDString("该取价方案已被[%s]引用，是否继续修改？", "QuoteSchemeUnAuditValidator_0", "scmc-plat-opplugin", new Object[0]), billName));
            } else {
                this.addMessage(data, String.format(ResManager.loadKDString("该取价方案已被[%s]引用。", "QuoteSchemeUnAuditValidator_1", "scmc-plat-opplugin", new Object[0]), billName));
            }
        }
    }
}
