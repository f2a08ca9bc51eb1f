// Stand-in for the host platform: how much a validation message weighs.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error
}
