// Stand-in of the platform API: the string cache of one form page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
