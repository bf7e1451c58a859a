package tech.melnorel.prime.data.model

/**
 * Derived from name on every read, so renaming a profile changes it.
 */
val Profile.locationLabel: String
    get() = NodeNaming.labelOf(name)

val Profile.countryCode: String
    get() = NodeNaming.countryCodeOf(name)

/**
 * Built from every profile name in the list, in list order.
 */
val List<Profile>.accountName: String
    get() = NodeNaming.accountNameOf(map(Profile::name))
