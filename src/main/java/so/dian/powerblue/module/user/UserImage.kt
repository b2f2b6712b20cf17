package so.dian.powerblue.module.user

// Badge, background and icon images for each user level
val USER_LEVEL_INFO = arrayOf(
    mapOf(
        "BADGE" to "https://img.cdn.example/assets/2018/10/24/222w_234h_B7DB11540348648.png",
        "BACKGROUND" to "https://img.cdn.example/assets/2018/10/26/750w_368h_F0BFE1540543978.png",
        "BIG_ICON" to "https://img.cdn.example/assets/2018/10/23/153w_78h_F08E31540287296.png"
    ),
    mapOf(
        "BADGE" to "https://img.cdn.example/assets/2018/10/24/222w_234h_549E01540348660.png",
        "BACKGROUND" to "https://img.cdn.example/assets/2018/10/24/750w_368h_7F12A1540348982.png",
        "BIG_ICON" to "https://img.cdn.example/assets/2018/10/23/153w_78h_273281540287936.png"
    ),
    mapOf(
        "BADGE" to "https://img.cdn.example/assets/2018/10/24/222w_234h_EA49F1540348673.png",
        "BACKGROUND" to "https://img.cdn.example/assets/2018/10/24/750w_368h_2837F1540348995.png",
        "BIG_ICON" to "https://img.cdn.example/assets/2018/10/23/153w_78h_B915B1540288016.png"
    ),
    mapOf(
        "BADGE" to "https://img.cdn.example/assets/2018/10/24/222w_234h_6C6831540348685.png",
        "BACKGROUND" to "https://img.cdn.example/assets/2018/10/24/750w_368h_66CBF1540349008.png",
        "BIG_ICON" to "https://img.cdn.example/assets/2018/10/23/153w_78h_284F11540288026.png"
    ),
    mapOf(
        "BADGE" to "https://img.cdn.example/assets/2018/10/24/222w_234h_CEC521540348696.png",
        "BACKGROUND" to "https://img.cdn.example/assets/2018/10/24/750w_368h_429C71540349021.png",
        "BIG_ICON" to "https://img.cdn.example/assets/2018/10/23/153w_78h_3F96E1540288044.png"
    ),
    mapOf(
        "BADGE" to "https://img.cdn.example/assets/2018/10/24/222w_234h_A04B51540348708.png",
        "BACKGROUND" to "https://img.cdn.example/assets/2018/10/24/750w_368h_21B461540349034.png",
        "BIG_ICON" to "https://img.cdn.example/assets/2018/10/23/153w_78h_AACB31540288054.png"
    )
)
