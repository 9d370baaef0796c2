// Stand-in for Play Billing's parameter types (no Play Store here; billing services are not rebuilt).
package com.android.billingclient.api

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val obfuscatedAccountId: String?,
    val obfuscatedProfileId: String?,
) {
    class Builder internal constructor() {
        private var productDetailsParamsList = listOf<ProductDetailsParams>()
        private var obfuscatedAccountId: String? = null
        private var obfuscatedProfileId: String? = null

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

        fun setObfuscatedAccountId(id: String) = apply { obfuscatedAccountId = id }

        fun setObfuscatedProfileId(id: String) = apply { obfuscatedProfileId = id }

        /**
         * An empty product list builds here; the library's build rejects it with
         * IllegalArgumentException.
         */
        fun build() = BillingFlowParams(productDetailsParamsList, obfuscatedAccountId, obfuscatedProfileId)
    }

    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null

            fun setProductDetails(details: ProductDetails) = apply { productDetails = details }

            fun setOfferToken(token: String) = apply { offerToken = token }

            /**
             * Only missing details fail here, with a NullPointerException; the library throws
             * IllegalArgumentException and also requires an offer token for a subscription.
             */
            fun build() = ProductDetailsParams(productDetails!!, offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(token: String) = apply { purchaseToken = token }

        fun build() = ConsumeParams(purchaseToken!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts() = this

        /**
         * Builds even without enableOneTimeProducts, a no-op here; the library's build throws
         * unless one-time products are enabled.
         */
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Builder internal constructor() {
        private var productList = listOf<Product>()

        fun setProductList(list: List<Product>) = apply { productList = list }

        fun build() = QueryProductDetailsParams(productList)
    }

    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId: String? = null
            private var productType: String? = null

            fun setProductId(id: String) = apply { productId = id }

            fun setProductType(type: String) = apply { productType = type }

            fun build() = Product(productId!!, productType!!)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType: String? = null

        fun setProductType(type: String) = apply { productType = type }

        fun build() = QueryPurchasesParams(productType!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
