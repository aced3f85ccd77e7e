/*
 * Empty, deprecated class registered via @Provides as the PhoneInfoService implementation; it
 * declares no members of its own.
 */
package com.fendafen.base.phone_info_impl;

import phoneinfo.PhoneInfoService;

import xmg.mobilebase.router.annotation.di.Provides;

@Deprecated
@Provides(PhoneInfoService.class)
public class PhoneInfoManager implements PhoneInfoService {

}
