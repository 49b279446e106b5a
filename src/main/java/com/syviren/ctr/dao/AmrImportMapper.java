/*
 * MyBatis mapper that only inserts AmrImport records.
 */
package com.syviren.ctr.dao;

import com.syviren.ctr.dto.AmrImport;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AmrImportMapper {

    int insert(AmrImport amrImport);

}
