/*
 * Gives controller subclasses the UserService bean through a protected injected field.
 */
package com.base.controller;

import com.base.service.UserService;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseController {

    @Autowired
    protected UserService mUserServiceImpl;
}
