// Stand-in for PermissionsDispatcher's PermissionRequest (com.github.hotchemi, not served): the answer a rationale dialog gives.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
