package in.ovid.retailpos.service;

import javafx.print.PageOrientation;
import javafx.print.Paper;

/** One printer driver paper and orientation combination. */
record PrintChoice(Paper paper, PageOrientation orientation) {}
