/*
 * Immutable event holding an event name and its arguments as a fastjson array. Lombok generates
 * the all-field constructor and the getters.
 */
package online.valvabex.android.module.extension.eventbus;

import com.alibaba.fastjson.JSONArray;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 游戏界面发出的事件：事件名和参数
 */
@Getter
@AllArgsConstructor
public class CustomEventBus {
    private final String event;
    private final JSONArray args;
}
