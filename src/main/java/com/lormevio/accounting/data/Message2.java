package com.lormevio.accounting.data;

public class Message2 {
}
