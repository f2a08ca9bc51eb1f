// Stand-in for the host platform: the link entry property; no value here is one.
package kd.bos.entity.property;

public class LinkEntryProp {
}
