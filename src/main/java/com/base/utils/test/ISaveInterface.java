package com.base.utils.test;

/**
 * 可由 postConfig.do 保存的配置
 */
public interface ISaveInterface {
    String getNgxKey();

    String getNgxValue();
}
