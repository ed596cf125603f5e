/*
 * Stand-in for the analytics library's event builder: the parameters of one event, in the order
 * they are put.
 */
package common.support.event;

import java.util.LinkedHashMap;

public class EventBuilder {
    public static class EventParams extends LinkedHashMap<String, String> {
    }
}
