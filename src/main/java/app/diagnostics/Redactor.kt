package app.diagnostics

class Redactor {

    /**
     * Uses the [SecretPattern] regexes to identify and redact sensitive information from logs.
     * It strips away sensitive information, like network secret keys.
     */
    fun redact(originalString: String?): String {
        return originalString?.let {
            var messagePlain = it
            SecretPattern.values().forEach {  secretPattern ->
                val regex = secretPattern.regrex.toRegex(RegexOption.IGNORE_CASE)
                val matchResults = regex.findAll(messagePlain).toList()
                if (!matchResults.isNullOrEmpty()) {
                    matchResults.reversed().forEach {
                        //If regrx matches then,  we replace matched elements with asterisk
                        for (matchGroup in it.groups.drop(1).reversed().filterNotNull()) {
                            messagePlain = messagePlain.replaceRange(
                                matchGroup.range, "******"
                            )
                        }
                    }
                }
            }
            messagePlain
        } ?: ""
    }
}
