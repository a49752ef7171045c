/*
 * Holds a reminder place linking the own user to a friend, with coordinates and a `distance`
 * radius.
 */
package com.lorlelor.findlocation.bean

class RailAddressBean {
    var id = 0
    var status = 0
    var self_user_id = -1
    var fred_user_id = -1
    var remark = ""
    var place_str = ""
    var longitude = "0.0"
    var latitude = "0.0"
    // 提醒范围（米）
    var distance = 100
    var create_time = "2021-08-09 10:11:37"
}
