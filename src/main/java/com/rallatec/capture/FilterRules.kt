/*
 * Holds six groups of regular expressions describing one-time codes, login and security notices,
 * promotions, transaction wording, money amounts and account terms. DEFAULT builds every group
 * once, when the companion is first used, and every caller reuses the same compiled lists.
 */
package com.rallatec.capture

/**
 * The filtering rules, compiled once.
 */
class FilterRules(
    val otp: List<Regex>,
    val login: List<Regex>,
    val promo: List<Regex>,
    val strongTransaction: List<Regex>,
    val currencyAmount: List<Regex>,
    val financialTerms: List<Regex>,
) {

    companion object {

        /**
         * Compiles each pattern with no flags, so matching is case-sensitive; the patterns are
         * written in lowercase and match only lowercase text.
         */
        private fun rx(vararg patterns: String): List<Regex> =
            patterns.map { Regex(it) }

        /**
         * The first currency pattern starts with a lookbehind rather than \b because ₱ is not a
         * word character. So "₱500" and "php 1,250.50" match, while the "p" in "otp500" is
         * rejected because a letter precedes it. The amount pattern allows up to 12 non-digits
         * between the word and a number, so "amount due: 300" matches. Among the code patterns,
         * "482913 is your" hits the digit-first form, and "code: 123456" hits the label form,
         * whose "is" and colon are both optional. A bare "received" counts as a transaction only
         * with an amount and a following preposition, as in "received php 500 from".
         */
        val DEFAULT: FilterRules = FilterRules(
            otp = rx(
                """\botp\b""",
                """\bone[- ]?time[- ]?(password|pin|passcode|code)\b""",
                """\b(verification|security|authentication|confirmation|access|activation|authorization|login|reset)\s+code\b""",
                """\b(passcode|mpin|tpin)\b""",
                """\byour\s+(new\s+|temporary\s+)?pin\b""",
                // Issued-PIN phrasing without the word "code" ("Your PIN is
                // 1234", "PIN reset").
                """\bpin\s+(is|code|reset|has been|was)\b""",
                // A "don't share ..." line, optionally naming what not to share.
                """\bdo\s*n[o']?t\s+share\s+(this|your|the|it)?\s*(code|otp|pin|password|number)?""",
                """\b\d{4,8}\s+is\s+your\b""",
                // "is your <anything> code/pin/otp" forms (e.g. "is your
                // one-time code", "is your security code").
                """\bis\s+your\s+.{0,30}\b(code|pin|otp)\b""",
                // "Code: 123456" — a label-style issuer with no "is"/"your".
                """\bcode\s*(is)?:?\s*\d{4,8}\b""",
                """\bvalid\s+for\s+\d+\s*(min|mins|minute|minutes|sec|secs|second|seconds)\b""",
                """\bexpires?\s+in\s+\d+\s*(min|mins|minute|minutes)\b""",
                """\benter\s+(this|the)\s+code\b""",
            ),
            login = rx(
                """\b(new|unrecognized|unrecognised|unusual|suspicious)\s+(log[- ]?in|sign[- ]?in|device|activity)\b""",
                """\b(log[- ]?in|sign[- ]?in)\s+(attempt|detected|alert|notice|from|on a new)\b""",
                """\b(logged|signed)\s+in\s+(from|on|to your)\b""",
                """\bdevice\s+(was\s+|has been\s+)?(added|registered|linked|activated|removed)\b""",
                """\bpassword\s+(was\s+|has been\s+)?(changed|reset|updated)\b""",
                """\b(account|app)\s+(was\s+|has been\s+)?(locked|suspended|accessed)\b""",
            ),
            promo = rx(
                """\bpromos?\b""",
                """\bpromotion(al)?\b""",
                """\bvouchers?\b""",
                """\d+\s*%\s*(off|discount|cashback|rebate)""",
                """\bdiscounts?\b""",
                """\bsale\b""",
                """\bapply\s+now\b""",
                """\bpre-?approved\b""",
                """\blimited[- ]time\b""",
                """\bexclusive\s+(offer|deal|promo)""",
                """\b(win|won)\b""",
                """\braffle\b""",
                """\bfree\b""",
                """\bclaim\s+(your|now|it)\b""",
                """\bbit\.ly\b""",
                """\bsurvey\b""",
                """\breward\s+points\b""",
                """\bearn\s+(up\s+to\s+)?(php|p|₱)?\s?\d""",
                """\bcashback\b""",
            ),
            strongTransaction = rx(
                """\b(debited|credited|deducted|charged|withdrawn)\b""",
                """\bwithdrawal\b""",
                """\btransferred\b""",
                """\byou\s+(have\s+)?(paid|sent)\b""",
                """\breceived\s+(php\s?|₱\s?|p\s?)?\d[\d,]*(\.\d+)?\s+(of|from|via|in|through)\b""",
                """\bpayment\s+(of|to|for|received)\b""",
                """\bpurchase\s+of\b""",
                """\bpaid\s+to\b""",
                """\bsent\s+to\b""",
                """\breceived\s+from\b""",
                """\bcash[- ]?(in|out)\b""",
                """\bbill\s+payment\b""",
            ),
            currencyAmount = rx(
                """(?<![a-z0-9])(php|₱|p)\s?\.?\s?\d[\d,]*(\.\d{1,2})?""",
                """\b\d[\d,]*(\.\d{1,2})?\s?(php|pesos?)\b""",
                """(\$|\bus\$)\s?\d""",
                """\b(usd|eur|sgd|aed|sar|hkd|jpy|gbp|cad|aud)\s?\d""",
                """\bamount\b[^\d]{0,12}\d""",
            ),
            financialTerms = rx(
                """\bstatement\b""",
                """\b(minimum\s+)?amount\s+due\b""",
                """\bdue\s+date\b""",
                """\b(available|current|running)\s+balance\b""",
                """\bbalance\b""",
            ),
        )
    }
}
