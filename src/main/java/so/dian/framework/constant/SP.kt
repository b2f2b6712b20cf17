package so.dian.framework.constant

/** Keys of the settings the framework keeps in PrefManager. */
object SP {
    const val ENV_TYPE = "env_type"

    const val ENV_CUSTOM_IP = "env_custom_ip"
}
