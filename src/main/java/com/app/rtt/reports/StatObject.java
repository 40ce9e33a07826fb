package com.app.rtt.reports;

public class StatObject {
}
