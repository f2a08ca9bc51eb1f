/*
 * Validator for the change-bill save operation; its validate method reports nothing.
 */
package kd.scmc.plat.opplugin.changemodel;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 变更单据--保存--操作 校验器
 */
public class XBillSaveOpValidator extends AbstractValidator {

	@Override
	public void validate() {
	}
}
