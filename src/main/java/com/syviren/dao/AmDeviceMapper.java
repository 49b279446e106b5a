package com.syviren.dao;

import com.syviren.model.AmDevice;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmDeviceMapper {

    /**
     * Writes only the fields that are set, keyed by id.
     */
    int updateByPrimaryKeySelective(AmDevice record);

    /**
     * Null when no device has this serial number.
     */
    AmDevice selectByDeviceNum(String serialNumber);
}
