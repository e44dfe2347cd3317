package oracle.security.xs;

/**
 * A manager of database application sessions; the dispatcher's connections stand behind it.
 */
public interface XSSessionManager {
}
