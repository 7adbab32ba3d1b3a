package com.pg.domain;

public class DriveFileInfo {


}
