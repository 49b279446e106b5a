/*
 * Lifecycle contract for a checker: only check is required, while init, operation and finish
 * default to doing nothing.
 */
package com.syviren.ctr.service;

import com.alibaba.fastjson.JSONObject;

public interface ICheck {

    default void init() {}

    void check();

    default void operation(JSONObject params) throws Exception {}

    default void finish(JSONObject root) {}
}
