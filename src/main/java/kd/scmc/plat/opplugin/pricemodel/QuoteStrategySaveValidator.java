/*
 * Checks each price-fetching scheme bill before it is saved. A bill with no entries in its
 * scheme-ordering entry table gets one error and its entries are not checked. Otherwise each entry
 * is scanned in order: an over-long precondition description ends the scan for that bill, and an
 * entry without a termination description adds a row-numbered error.
 */
package kd.scmc.plat.opplugin.pricemodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 取价方案单据，保存校验
 */
public class QuoteStrategySaveValidator extends AbstractValidator {

	@Override
	public void validate() {

		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
			// 方案排序分录中没有数据，则不允许保存。
			if (entries == null || entries.size() <= 0) {
				this.addMessage(data,
						ResManager.loadKDString("“方案排序”分录没有录入数据不允许保存或提交。",
								"QuoteStrategySaveValidator_3", "scmc-plat-opplugin", new Object[0]),
						ErrorLevel.Error);
				// Skips the per-entry checks, so an empty bill reports only this error.
				continue;
			}
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				String qu_precondition = entry.getString("qu_preconditiondesc");
				if (qu_precondition.length() > 2000) {
					this.addMessage(data,
							ResManager.loadKDString("取价前置条件设置长度超过指定长度，请修改条件。",
									"QuoteStrategySaveValidator_0", "scmc-plat-opplugin", new Object[0]),
							ErrorLevel.Error);
					// Stops at the first over-long entry, so later rows of this bill report
					// nothing.
					break;
				}
				String termination = entry.getString("terminationsigndesc");
				if (StringUtils.isEmpty(termination)) {
					// Rows are reported 1-based, e.g. index 0 shows as row 1.
					String msg = String.format(ResManager.loadKDString(
							"“方案排序”分录中第%1$s行没有录入“取到价格终止”,不允许保存。", "QuoteStrategySaveValidator_1",
							"scmc-plat-opplugin", new Object[0]), i + 1);
					this.addMessage(data, msg, ErrorLevel.Error);
				}
			}
		}
	}
}
