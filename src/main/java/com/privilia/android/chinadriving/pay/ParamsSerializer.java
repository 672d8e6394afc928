/*
 * Builds a query-style string from any object: fastjson serializes it to JSON with snake_case
 * field names, the JSON is parsed back into a JSONObject, and its top-level entries are joined as
 * key=value pairs separated by "&".
 */
package com.privilia.android.chinadriving.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 将对象序列化为请求参数字符串
 * 将输入对象转换为JSON字符串，然后取出其中的键值对，
 * 并将这些键值对用"&"串联起来作为请求参数字符串返回
 */
public class ParamsSerializer {
    // 根据输入对象生成请求参数字符串的函数
    public static String toQueryString(Object obj) {
        // 声明并初始化SerializeConfig类型的对象config，并将其属性propertyNamingStrategy设置为使用下划线命名规则
        SerializeConfig config = new SerializeConfig();
        config.propertyNamingStrategy = PropertyNamingStrategy.SnakeCase;

        JSONObject jsonObj = JSON.parseObject(JSON.toJSONString(obj, config));

        Set<String> keys = jsonObj.keySet();
        List<String> keyList = new ArrayList<>(keys);

        StringBuilder sb = new StringBuilder();
        int idx = 0;

        for (String key : keyList) {
            // Only the first pair has no leading "&", so fields userName "a" and age 3 give
            // user_name=a&age=3, in whatever order the key set yields.
            if (idx++ > 0) {
                sb.append("&");
            }
            sb.append(key + "=" + jsonObj.get(key));
        }
        return sb.toString();
    }
}
