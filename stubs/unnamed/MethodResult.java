// Stand-in for the UI host's method-channel reply (not in this project): the host implements it.
package unnamed;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
