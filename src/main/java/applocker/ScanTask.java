package applocker;

/**
 * Base of the locked-apps store. The store is all static and uses no member of it.
 */
abstract class ScanTask {
}
