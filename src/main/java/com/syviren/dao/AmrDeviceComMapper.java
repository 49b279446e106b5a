package com.syviren.dao;

import com.syviren.dto.AmrDeviceCom;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis builds the implementation of this interface at startup.
 */
@Mapper
public interface AmrDeviceComMapper {

    /**
     * The device with its communication data; null when it is not found or prohibited.
     */
    AmrDeviceCom loadDeviceComEx(String addr);
}
