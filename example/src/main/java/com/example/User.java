package com.example;

import com.quadanix.code.annotation.ClassMapping;
import com.quadanix.code.annotation.FieldMapping;

import lombok.Getter;
import lombok.ToString;

/**
 * Generates com.example.dto.UserDto (package from the defaultPackage option) with userName and
 * age, and com.example.UserVo with name only.
 */
@ClassMapping(topic = "dto", className = "UserDto", Getter = @Getter, ToString = @ToString(includeFieldNames = false))
@ClassMapping(topic = "vo", className = "UserVo", includeAllFields = false)
public class User {

    @FieldMapping(topic = "dto", name = "userName")
    @FieldMapping(topic = "vo")
    private String name;

    @FieldMapping(topic = "dto", excluded = true)
    private String password;

    private int age;
}
