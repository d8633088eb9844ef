/*
 * Callback given each object that queryObjects loads when a handler is passed.
 */
package calrarix.keyaccess.lib;

public interface IObjectLoadHandler {

    void onLoad(Object object);
}
