package so.dian.powerblue.constant

enum class DeviceError {
    OFFLINE,      // 设备不在线(即通讯故障)
    NODEVICE,     // 设备数量不足/无可用充电设备
    NOAVALIBLE,   // 无可用设备
    QUEUE,        // 遥控失败，会有排队码返回
    LOWPOWER,     //机柜因低电压不能遥控开锁
    QRCODE,       // 离线设备支持扫码开锁
    FAILOPEN,     // 遥控发送失败
    NOACTIVE,     /*未造型，需要用户手动输入4位数密码*/
    UPDATE,       // 更新升级
    OTHER         // 暂不区分
}
