/*
 * Integer codes for each payment channel, with H5 and app variants per wallet.
 */
package so.dian.powerblue.constant

//支付方式
object PayConstant {
    val PAY_TYPE_WE_CHAT_H5 = 1
    val PAY_TYPE_WE_CHAT_APP = 2
    val PAY_TYPE_ALI_PAY_H5 = 3
    val PAY_TYPE_ALI_PAY_APP = 4

    val PAY_TYPE_XIAODIAN = 6 //快捷支付
}
