/*
 * A validator whose empty validate method never reports any error.
 */
package kd.scmc.plat.opplugin.changemodel;

import kd.bos.entity.validate.AbstractValidator;

public class XBillBizValidOpValidator
  extends AbstractValidator
{
  public void validate() {}
}
