package kd.scmc.plat.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * True for null, empty text, and an empty array, collection or map.
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        return obj instanceof Map && ((Map<?, ?>) obj).isEmpty();
    }

    /**
     * True when the two values differ: null and "" are alike, numbers compare by value and
     * references by their pk.
     */
    public static boolean isRealChanged(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject) {
            oldValue = ((DynamicObject) oldValue).getPkValue();
        }
        if (newValue instanceof DynamicObject) {
            newValue = ((DynamicObject) newValue).getPkValue();
        }
        if (oldValue == null || "".equals(oldValue)) {
            return !(newValue == null || "".equals(newValue));
        }
        if (oldValue instanceof Number && newValue instanceof Number) {
            return new BigDecimal(oldValue.toString()).compareTo(new BigDecimal(newValue.toString())) != 0;
        }
        return !oldValue.equals(newValue);
    }
}
