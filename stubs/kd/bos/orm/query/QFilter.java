// Stand-in of the platform API: a query filter, a conjunction of "=" and "in" conditions whose values
// compare by their String.valueOf form.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        conditions.add(new Object[] {property, cp, value});
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean test(DynamicObject row) {
        for (Object[] condition : conditions) {
            String actual = String.valueOf(row.get((String) condition[0]));
            if (!matches(actual, (String) condition[1], condition[2])) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(String actual, String cp, Object value) {
        if ("=".equals(cp)) {
            return actual.equals(String.valueOf(value));
        }
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            return values != null && values.stream().anyMatch(v -> actual.equals(String.valueOf(v)));
        }
        // Only "=" and "in" are handled here, and any other compare, such as ">" or "like",
        // throws; the platform's QFilter accepts those compares as well.
        throw new UnsupportedOperationException("Unsupported compare: " + cp);
    }
}
