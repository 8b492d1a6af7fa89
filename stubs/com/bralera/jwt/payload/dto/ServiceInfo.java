/*
 * Stand-in for the maker's separate JWT library, which no registry serves: the type that
 * ServiceInfoAware returns; the project uses none of its members.
 */
package com.bralera.jwt.payload.dto;

public class ServiceInfo {

}
