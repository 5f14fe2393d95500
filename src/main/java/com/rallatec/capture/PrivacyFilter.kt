package com.rallatec.capture

/**
 * Decides which notifications are transactional and which are not. OTP and login texts are always
 * dropped; text with a currency amount is kept unless it is a promo without a strong transaction
 * signal; text without an amount is kept only when it contains a financial term.
 */
class PrivacyFilter(private val rules: FilterRules = FilterRules.DEFAULT) {

    /** Classify a captured notification by its title and body. */
    fun evaluate(vararg parts: String?): FilterVerdict {
        // Parts are joined with spaces, lowercased and whitespace runs collapsed, so rules see
        // "Debit  Alert\n" as "debit alert".
        val text = parts.filterNotNull().joinToString(" ").lowercase()
            .replace(Regex("\\s+"), " ")
            .trim()
        // All-null or blank input counts as non-financial.
        if (text.isEmpty()) return FilterVerdict.DROP_NON_FINANCIAL

        // OTP is checked before login, so text matching both reports DROP_OTP. Both run before the
        // amount check, so an amount never keeps them.
        if (rules.otp.any { it.containsMatchIn(text) }) return FilterVerdict.DROP_OTP
        if (rules.login.any { it.containsMatchIn(text) }) return FilterVerdict.DROP_LOGIN

        val hasAmount = rules.currencyAmount.any { it.containsMatchIn(text) }

        // A strong transaction signal outranks the promo gate, so a bank "reward points credited
        // with transaction of Rs 500" is kept while a bare offer message is not.
        val hasStrongTxn = hasAmount && rules.strongTransaction.any { it.containsMatchIn(text) }
        if (!hasStrongTxn && rules.promo.any { it.containsMatchIn(text) }) return FilterVerdict.DROP_PROMO

        // Without an amount, a financial term alone decides whether the text is kept.
        if (!hasAmount) {
            return if (rules.financialTerms.any { it.containsMatchIn(text) }) {
                FilterVerdict.KEEP
            } else {
                FilterVerdict.DROP_NON_FINANCIAL
            }
        }
        // Reached only with an amount and no promo drop.
        return FilterVerdict.KEEP
    }
}
