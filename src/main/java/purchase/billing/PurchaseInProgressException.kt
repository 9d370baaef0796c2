package purchase.billing

/**
 * Thrown when a purchase is started while another one is still running.
 */
class PurchaseInProgressException : IllegalStateException("A purchase is already in progress")
