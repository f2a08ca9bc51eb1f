/*
 * Validates each quote scheme on submit by walking its field-mapping entries (entryentity). Rows
 * whose quote pattern is RESULT must name both a source field and a quote-bill field, and
 * CONDITION rows also need a comparison operator. The RESULT field pairs are then checked for
 * matching data types by running an empty query against the price-source entity and against the
 * quote entity and comparing the column metadata position by position. Finally, the scheme must
 * have at least one RESULT row and one CONDITION row, and every price-sort row needs both sortsign
 * and sortsignname.
 */
package kd.scmc.plat.opplugin.pricemodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.common.enums.price.QuotePatternEnum;

/**
 * @Description: 校验提交数据是否类型匹配
 */
public class QuoteSchemeSubmitValidator extends AbstractValidator {

    /**
     * Used only when the type-comparison queries throw.
     */
    private static final Log logger = LogFactory.getLog(QuoteSchemeSubmitValidator.class);

    @Override
    public void validate() {
        // check adds at most one message per bill, because each error path either returns or ends
        // the method.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            this.check(data, bill);
        }
    }

    private void check(ExtendedDataEntity data, DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Unless both the price-source entity and the quote entity are set, nothing is checked,
        // not even the entry counts, and no message is added.
        if (bill.getDynamicObject("pricesourceentity") == null) {
            return;
        }
        if (bill.getDynamicObject("quoteentity") == null) {
            return;
        }
        String sourceEntity = bill.getDynamicObject("pricesourceentity").getString("number");
        String quoteEntity = bill.getDynamicObject("quoteentity").getString("number");
        List<String> sourceResult = new ArrayList<>();
        List<String> quoteResult = new ArrayList<>();
        if (entries != null && entries.size() > 0) {
            // Counts of RESULT and CONDITION rows; both must be non-zero for the scheme to pass
            // the final check.
            int resultCount = 0;
            int conditionCount = 0;
            for (DynamicObject entry : entries) {
                //      价格来源字段
                String sourcesign = entry.getString("sourcesign");
                //      取价单据字段
                String quotesign = entry.getString("quotesign");
                //      比较符
                String matchflag = entry.getString("matchflag");
                //      参与取价方式
                String quotepattern = entry.getString("quotepattern");
                // A row whose quotepattern is neither RESULT nor CONDITION is ignored by both
                // branches.
                if (QuotePatternEnum.RESULT.getValue().equals(quotepattern)) {
                    resultCount++;
                    if (StringUtils.isBlank(sourcesign) || StringUtils.isBlank(quotesign)) {
                        this.addMessage(data, ResManager.loadKDString("字段映射分录，“价格来源字段”和“取价单据字段”必须成对出现。", "QuoteSchemeSubmitValidator_0", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
                        // Returning here skips the remaining rows, the type check and the count
                        // check for this bill.
                        return;
                    }
                    // A repeated field key is aliased as "key keyN" so the select list keeps one
                    // column per row. For example, "price" repeated on the second result row
                    // (resultCount = 2) becomes "price price2". Both lists gain exactly one entry
                    // per result row, which keeps them aligned by position.
                    if (sourceResult.contains(sourcesign)){
                        sourceResult.add(sourcesign + " "+sourcesign+resultCount);
                    }else {
                        sourceResult.add(sourcesign);
                    }
                    if (quoteResult.contains(quotesign)){
                        quoteResult.add(quotesign + " "+quotesign+resultCount);
                    }else {
                        quoteResult.add(quotesign);
                    }
                }
                if (QuotePatternEnum.CONDITION.getValue().equals(quotepattern)) {
                    conditionCount++;
                    if (StringUtils.isBlank(sourcesign) || StringUtils.isBlank(quotesign) || StringUtils.isBlank(matchflag)) {
                        this.addMessage(data, ResManager.loadKDString("字段映射分录，请同时录入“价格来源字段”和“取价单据字段”和“比较符”。", "QuoteSchemeSubmitValidator_1", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
                        return;
                    }
                }
            }
            //校验取价结果字段的“价格来源字段”和“取价单据字段”类型是否一致
            String formId = this.getClass().getName();
            // The filter 1!=1 matches no row, so each query yields only the row metadata of its
            // selected columns. Both data sets are closed by try-with-resources.
            try (DataSet sourceDataSet = QueryServiceHelper.queryDataSet(formId, sourceEntity, String.join(",",sourceResult), new QFilter[]{QFilter.of("1!=1")}, "id");
                 DataSet quoteDataSet = QueryServiceHelper.queryDataSet(formId, quoteEntity, String.join(",",quoteResult), new QFilter[]{QFilter.of("1!=1")}, "id")) {
                Field[] sourceFields = sourceDataSet.getRowMeta().getFields();
                Field[] quoteFields = quoteDataSet.getRowMeta().getFields();
                // Columns are paired by index, which relies on both select lists holding one entry
                // per RESULT row in the same order. For example, the second RESULT row's source
                // column is compared with that row's quote column.
                for (int s = 0; s < sourceFields.length; s++) {
                    Field sourceField = sourceFields[s];
                    Field quoteField = quoteFields[s];
                    if (!sourceField.getDataType().equals(quoteField.getDataType())) {
                        this.addMessage(data, ResManager.loadKDString("字段映射分录，取价结果字段的“价格来源字段”和“取价单据字段”存在字段类型不匹配。", "QuoteSchemeSubmitValidator_4", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
                        return;
                    }
                }
            }catch (Exception e){
                // Any exception from the queries or the comparison is only logged, and validation
                // goes on to the count check without adding a message.
                logger.info("dynamicform exists");
            }
            //校验分录中至少有一个【作为取价结果】+一个【作为取价条件】，否则提示
            if (resultCount != 0 && conditionCount != 0) {
                DynamicObjectCollection sortEntries = bill.getDynamicObjectCollection("pricesortentity");
                // Sort rows are checked only when both counts are non-zero; an empty sort entry is
                // accepted.
                if (sortEntries != null && sortEntries.size() > 0) {
                    for (DynamicObject entry : sortEntries) {
                        //      价格来源字段
                        String sortSign = entry.getString("sortsign");
                        String sortSignName = entry.getString("sortsignname");
                        if (StringUtils.isEmpty(sortSign) || StringUtils.isEmpty(sortSignName)) {
                            this.addMessage(data, ResManager.loadKDString("价格排序分录，价格来源字段不能为空。", "QuoteSchemeSubmitValidator_3", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
                            return;
                        }
                    }
                }
            } else {
                this.addMessage(data, ResManager.loadKDString("字段映射分录，“参与取价方式”至少有一个“作为取价条件”，一个“作为取价结果”。", "QuoteSchemeSubmitValidator_2", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
            }
        } else {
            // A bill with no mapping entries at all gets the same message as one that lacks a
            // pattern.
            this.addMessage(data, ResManager.loadKDString("字段映射分录，“参与取价方式”至少有一个“作为取价条件”，一个“作为取价结果”。", "QuoteSchemeSubmitValidator_2", "scmc-plat-opplugin", new Object[0]), ErrorLevel.Error);
        }
    }
}
