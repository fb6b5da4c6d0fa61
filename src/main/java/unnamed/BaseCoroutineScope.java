/*
 * Abstract base that declares CoroutineScopeContract and adds no members.
 */
package unnamed;

public abstract class BaseCoroutineScope implements CoroutineScopeContract {
}
