CREATE TABLE IF NOT EXISTS example_book (
    id INT AUTO_INCREMENT PRIMARY KEY,
    book_title VARCHAR(100) NOT NULL,
    author VARCHAR(100),
    cover VARCHAR(255)
);
