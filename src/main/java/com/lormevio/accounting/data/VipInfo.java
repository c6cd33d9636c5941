package com.lormevio.accounting.data;

public class VipInfo {
}
