// Stand-in for the network library's per-request settings.
package com.bytedance.ttnet.http

class RequestContext {
    var throttle_net_speed: Long = 0
}
