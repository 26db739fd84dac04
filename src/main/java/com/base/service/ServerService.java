/*
 * An empty Spring service bean with no behaviour of its own.
 */
package com.base.service;

import org.springframework.stereotype.Service;

@Service
public class ServerService {
}
