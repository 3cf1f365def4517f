package j3;

/**
 * Implemented by the application whose activities show the game list: it holds the remote
 * configuration the list is set up by.
 */
public interface RemoteConfigHolder {
}
