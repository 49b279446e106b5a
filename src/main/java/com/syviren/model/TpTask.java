package com.syviren.model;

public class TpTask {
}
