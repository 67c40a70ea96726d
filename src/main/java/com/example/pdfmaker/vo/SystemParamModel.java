package com.example.pdfmaker.vo;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Row of table "td_system_param": one setting stored by name. param_name is the key, so
 * saveOrUpdate replaces the value of an existing name. DBService.getSystemParamByKey reads
 * param_value as column 1.
 */
@Table(name = "td_system_param")
public class SystemParamModel implements Serializable {
    @Column(isId = true, name = "param_name")
    public String param_name;
    @Column(name = "param_value")
    public String param_value;
}
